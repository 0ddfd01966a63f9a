package mp3tag.user;

/**
 * The signed-in user, as the token of the web service describes it.
 */
public class UserData {

    private final int id;
    private final String eMail;
    private final String name;
    private final String username;
    private final boolean isAdmin;

    public UserData(int id, String eMail, String name, String username, boolean isAdmin) {
        this.id = id;
        this.eMail = eMail;
        this.name = name;
        this.username = username;
        this.isAdmin = isAdmin;
    }

    /**
     * The anonymous user: id 0 and empty texts.
     */
    public static UserData EmptyUser() {
        return new UserData(0, "", "", "", false);
    }

    public int getId() {
        return id;
    }

    public String geteMail() {
        return eMail;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public boolean isAdmin() {
        return isAdmin;
    }
}
