/*
 * Holds one chat contact: a user name, a service name with a numeric serviceId derived from it,
 * and online and unread flags. The constructors and setService map the service name the same way,
 * and the getters build lowercase address and display strings.
 */
package unnamed;

public final class ImContact {
    public String userName = null;
    private String firstName = null;
    private String lastName = null;
    public String service = null;
    public boolean online = false;
    public int serviceId;
    public boolean unread = false;

    public ImContact(String service) {
        this.service = service;
        // Names are matched case-insensitively. An unknown name leaves serviceId at 0, the same as
        // "pelravik". A null service throws NullPointerException.
        if (service.equalsIgnoreCase("pelravik")) {
            this.serviceId = 0;
        } else if (service.equalsIgnoreCase("Yahoo!")) {
            this.serviceId = 1;
        } else if (service.equalsIgnoreCase("MSN")) {
            this.serviceId = 4;
        } else if (service.equalsIgnoreCase("aim")) {
            this.serviceId = 5;
        }

    }

    public ImContact(String userName, String service) {
        this.userName = userName;
        this.service = service;
        if (service.equalsIgnoreCase("pelravik")) {
            this.serviceId = 0;
        } else if (service.equalsIgnoreCase("Yahoo!")) {
            this.serviceId = 1;
        } else if (service.equalsIgnoreCase("MSN")) {
            this.serviceId = 4;
        } else if (service.equalsIgnoreCase("aim")) {
            this.serviceId = 5;
        }

    }

    /**
     * Unlike the constructors, an unrecognized name here keeps whatever serviceId was set before
     * instead of leaving 0.
     */
    public final void setService(String service) {
        this.service = service;
        if (service.equalsIgnoreCase("pelravik")) {
            this.serviceId = 0;
        } else if (service.equalsIgnoreCase("Yahoo!")) {
            this.serviceId = 1;
        } else if (service.equalsIgnoreCase("MSN")) {
            this.serviceId = 4;
        } else if (service.equalsIgnoreCase("aim")) {
            this.serviceId = 5;
        }

    }

    /**
     * Gives "bob@msn" for user "Bob" and service "MSN"; a null userName appears as "null".
     */
    public final String getAddress() {
        return (this.userName + "@" + this.service).toLowerCase();
    }

    public final String getDisplayName() {
        // firstName and lastName are private and only ever null in this class, so this returns the
        // lowercased userName, which throws if userName is null.
        return this.firstName != null && this.lastName != null ? (this.firstName + " " + this.lastName).toLowerCase() : this.userName.toLowerCase();
    }

    public final String getLowerUserName() {
        return this.userName.toLowerCase();
    }
}
