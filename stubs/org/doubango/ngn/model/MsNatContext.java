/* Stand-in: part of the doubango SIP/media engine (a native, customised copy that can't be had); only the members the code calls. */
package org.doubango.ngn.model;

public class MsNatContext {
    public MsICEProfile iceProfile;
    public String stunHost;
    public int stunPort;
    public String turnHost;
    public int turnPort;
    public String turnUser;
    public String turnPassword;

    public void setIceProfile(MsICEProfile profile) {
        this.iceProfile = profile;
    }

    public void setSTUNServer(String host, int port) {
        this.stunHost = host;
        this.stunPort = port;
    }

    public void setTURNServer(String host, int port, String user, String password) {
        this.turnHost = host;
        this.turnPort = port;
        this.turnUser = user;
        this.turnPassword = password;
    }
}
