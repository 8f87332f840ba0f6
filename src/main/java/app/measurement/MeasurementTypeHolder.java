/*
 * Lets an object report the Measurement.Type it belongs to.
 */
package app.measurement;

import de.daltalix.lib.iomb.measurements.Measurement;

public interface MeasurementTypeHolder {
    Measurement.Type getType();
}
