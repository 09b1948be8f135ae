/*
 * Immutable pair of a user's name and image reference, set once in the constructor.
 */
package objects;

/**
 * A user as the users list shows it: a name and an image (a URL or path Glide loads).
 */
public class User {
    private String name;
    private String image;

    public User(String name, String image) {
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
