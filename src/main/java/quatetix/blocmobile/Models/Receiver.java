/*
 * Holds an Identifier and an RSSI value, both as strings.
 */
package quatetix.blocmobile.Models;

public class Receiver {
    public String Identifier;
    public String RSSI;
}
