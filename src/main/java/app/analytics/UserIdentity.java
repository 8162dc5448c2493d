package app.analytics;

/**
 * The signed-in user: the account provider and the user's id there.
 */
public class UserIdentity {

    private final String provider;
    private final String id;

    public UserIdentity(String provider, String id) {
        this.provider = provider;
        this.id = id;
    }

    public String getProvider() {
        return provider;
    }

    public String getId() {
        return id;
    }
}
