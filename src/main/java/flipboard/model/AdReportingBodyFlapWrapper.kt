/*
 * Holds one AdReportingBody in a data field, with data-class equality.
 */
package flipboard.model

data class AdReportingBodyFlapWrapper(val data: AdReportingBody)
