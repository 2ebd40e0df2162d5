// Stands in for the OpenVPN library's config parser. Instead of reading every option it only
// checks that <block>…</block> sections are closed and takes the first "remote host port" line.
package tunnel.openvpn.client.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import tunnel.openvpn.client.VpnProfile;

public class ConfigParser {

    private VpnProfile profile;

    /**
     * Reads one directive a line. Lines inside a block such as <ca>…</ca> are skipped, and so are
     * comments starting with '#' or ';'.
     */
    public void parse(Reader reader) throws IOException, ConfigParseException {
        BufferedReader in = new BufferedReader(reader);
        VpnProfile parsed = null;
        String openBlock = null;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (openBlock != null) {
                if (line.equals("</" + openBlock + ">")) {
                    openBlock = null;
                }
                continue;
            }
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">")) {
                openBlock = line.substring(1, line.length() - 1);
                continue;
            }
            String[] words = line.split("\\s+");
            if (parsed == null && words[0].equals("remote") && words.length >= 3) {
                parsed = new VpnProfile();
                parsed.serverHost = words[1];
                try {
                    parsed.serverPort = Integer.parseInt(words[2]);
                } catch (NumberFormatException e) {
                    throw new ConfigParseException("bad port in: " + line);
                }
            }
        }
        if (openBlock != null) {
            throw new ConfigParseException("block <" + openBlock + "> is not closed");
        }
        if (parsed == null) {
            throw new ConfigParseException("no \"remote host port\" line");
        }
        profile = parsed;
    }

    /** The profile read by parse, or null before a successful parse. */
    public VpnProfile getProfile() {
        return profile;
    }

    public static class ConfigParseException extends Exception {
        public ConfigParseException(String message) {
            super(message);
        }
    }
}
