/*
 * Stores event data as plain text files, each with a companion ".crc" file that holds a salted
 * digest of the content, and later verifies text against that digest. A write produces the
 * checksum first and then the data, and deletion removes both. isSessionInitialized separately
 * checks that the session for a type is active and has an offer identifier and a URL prefix.
 */
package app.tracking;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.json.JSONObject;

abstract class EventFiles {

    private static final String logTag = "f";

    /**
     * The checksum sits beside the data file, under the same absolute path with ".crc" appended.
     */
    private static File crcFile(File origFile) {
        return new File(origFile.getAbsolutePath() + ".crc");
    }

    /**
     * Appended after the content bytes before hashing; writeCrcFile and checkCrc both go through
     * saltedBytes, so they always hash the same input for the same text.
     */
    private static final byte[] salt = new byte[32]; // placeholder salt to encode the crc string for the event files

    private static void writeCrcFile(File origFile, String sysEventStr) throws IOException{
        File crcFile = crcFile(origFile);
        FileOutputStream out = new FileOutputStream(crcFile);
        try {
            // The file holds only the raw digest bytes with no text encoding, and checkCrc compares
            // them byte for byte.
            out.write(Hashes.md5(saltedBytes(sysEventStr)));
        } finally {
            out.close();
        }
        DebugLog.logInfo("[" + logTag + "] Successfully created (" + crcFile.getName() + ")");
    }

    static void writeJson(File origFile, JSONObject origJson) {
        // A null JSON object writes nothing, neither data nor checksum, and leaves any existing
        // files as they are.
        if(origJson == null) {
            DebugLog.logDebug("[" + logTag + "] Original Json was NULL when writing (" + origFile.getName() + ")");
        } else {
            writeFileWithCrc(origFile, origJson.toString());
        }
    }

    static boolean checkCrc(File origFile, String sysEventStr, SessionType sessionType) {
        boolean crcCheckOk = false;

        RandomAccessFile jf = null;
        try {
            File crcFile = crcFile(origFile);
            jf = new RandomAccessFile(crcFile, "r");
            // The buffer takes the whole checksum file, so a truncated or longer file simply fails
            // the comparison.
            byte[] b_crc = new byte[(int) jf.length()];

            jf.readFully(b_crc);
            jf.close();

            // Only the digest of the passed text is compared; origFile itself is not read here, so
            // the caller must supply the content it read. Any error leaves the result false.
            crcCheckOk = Arrays.equals(b_crc, Hashes.md5(saltedBytes(sysEventStr)));
            DebugLog.logWarning("[" + logTag + "] checkCRC: origFile(" + origFile.getName() + ") matches crcFile(" + crcFile.getName() + ") -> " + crcCheckOk);
        } catch(FileNotFoundException e) {
            DebugLog.logDebug("[" + logTag + "] checkCRC: FileNotFoundException " + e.getMessage());
        } catch(IOException e) {
            DebugLog.logDebug("[" + logTag + "] checkCRC: IOException " + e.getMessage());
        } catch(Exception e) {
            DebugLog.logDebug("[" + logTag + "] checkCRC: Exception " + e.getMessage());
        } finally {
            if (jf != null) {
                try {
                    jf.close();
                } catch (IOException e) {
                    DebugLog.logDebug("[" + logTag + "] checkCRC: IOException " + e.getMessage());
                }
            }
        }
        return crcCheckOk;
    }

    static boolean isSessionInitialized(SessionType sessionType) {
        final BaseSession baseSession = BaseSession.getSession(sessionType);

        boolean sessionIsInitialized = false;
        // All conditions must hold, and the offer identifier and URL prefix count as missing when
        // null or empty.
        if (
                baseSession != null &&
                        baseSession.isActive() &&
                        baseSession.getOfferIdentifier() != null &&
                        !baseSession.getOfferIdentifier().isEmpty() &&
                        ConfigUrls.getUrlPrefix(baseSession.getSessionType()) != null &&
                        !ConfigUrls.getUrlPrefix(baseSession.getSessionType()).isEmpty()
                ) {
            sessionIsInitialized = true;
        }

        DebugLog.logVerbose("[" + logTag + "] checkIfSessionIsInitialized (" + sessionType + ") -> " + sessionIsInitialized);
        return sessionIsInitialized;
    }

    private static byte[] saltedBytes(String s) throws IOException{
        // getBytes uses the platform default charset, the same one FileWriter uses for the data
        // file, so the digest covers the same bytes that were written.
        byte[] sBytes = s.getBytes();

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write( sBytes );
        byteArrayOutputStream.write( salt );
        return byteArrayOutputStream.toByteArray( );
    }

    static void deleteFileAndCrc(File origFile) {
        if(origFile != null) {
            try {
                File crcFile = crcFile(origFile);

                // Each file is checked and removed on its own, so a leftover checksum without its
                // data file is cleaned up as well.
                if (origFile.exists()) {
                    origFile.delete();
                }

                if (crcFile.exists()) {
                    crcFile.delete();
                }

            } catch(Exception e) {
                DebugLog.logDebug("[" + logTag + "] " + e + "  when deleting (" + origFile.getName() + "): " + e.getMessage());
            }

        }
    }

    static boolean writeFileWithCrc(File origFile, String sysEventStr) {
        boolean writeSuccessful = false;
        try {
            // The checksum is written before the data. If writing the data then fails, a checksum
            // remains for text that is not fully on disk, and the method returns false.
            writeCrcFile(origFile, sysEventStr);
            BufferedWriter writer = new BufferedWriter(new FileWriter(origFile));

            try {
                writer.write(sysEventStr);
                writer.flush();
            } finally {
                writer.close();
            }

            writeSuccessful = true;
        } catch (IOException e) {
            DebugLog.logDebug("[" + logTag + "] " + e + "  when writing (" + origFile.getName() + "): " + e.getMessage());
        } catch (Exception e) {
            DebugLog.logDebug("[" + logTag + "] " + e + "  when writing (" + origFile.getName() + "): " + e.getMessage());
        }

        if(writeSuccessful) {
            DebugLog.logInfo("[" + logTag + "] Successfully stored (" + origFile.getName() + ")");
        }

        return writeSuccessful;
    }
}
