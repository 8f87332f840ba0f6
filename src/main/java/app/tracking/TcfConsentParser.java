package app.tracking;

import java.util.List;

abstract class TcfConsentParser {

    // returns the 4 hex characters for the given vendor (id), located by its position in vendorIds
    protected static String getTcfSegment(String s, List vendorIds, int vendorId) {
        int idx = vendorIds.indexOf(vendorId);
        if (idx == -1) {
            return null;
        }
        int iStart = 2 + idx * 4;
        int iEnd = iStart + 4;
        return s.substring(iStart, iEnd);
    }

    // checks bits 0 and 7 of the segment of vendor 730
    protected static boolean hasRequiredConsents(String tcfVendorString, List vendorIds) {
        String vendor730Segment = getTcfSegment(tcfVendorString, vendorIds, 730);
        if (vendor730Segment == null) {
            // no segment for the vendor counts as consented
            return true;
        }
        int bitMap = Integer.parseInt(vendor730Segment, 16);
        int checkMap = (int) Math.pow(2, 0) + (int) Math.pow(2, 7);
        if ((bitMap & checkMap) != checkMap) {
            return false;
        }
        return true;
    }
}
