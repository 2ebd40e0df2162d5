// Stands in for the OpenVPN library's VPN profile. It keeps only the name and the first
// "remote" host and port of the config; no keys, certificates or other options.
package tunnel.openvpn.client;

public class VpnProfile {

    /** Display name; MainActivity sets it to the server's country. */
    public String name;
    /** Host from the config's "remote host port" line. */
    public String serverHost;
    /** Port from the config's "remote host port" line. */
    public int serverPort;
}
