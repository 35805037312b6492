/*
 * Bundles username, password, device ID and version for a login; Platform and DeviceType are fixed
 * Android values set by their initializers.
 */
package quatetix.blocmobile.Models;

public class LoginCredentials
{
    public LoginCredentials(String username, String password, String deviceID, String version)
    {
        Username = username;
        Password = password;
        DeviceID = deviceID;
        Version = version;
    }

    public String Username;
    public String Password;
    public String DeviceID;
    public String Version;
    public String Platform = "Android";
    public String DeviceType = "android";
}
