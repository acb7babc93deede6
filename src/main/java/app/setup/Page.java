/*
 * Holds the content of one intro page: whether the logo shows, a title and a body, with value
 * equality over all three.
 */
package app.setup;

public record Page(boolean showLogo, String title, String body) {

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Page)) {
            return false;
        }
        Page other = (Page) o;
        // Both equals and hashCode call methods on title and body directly, so they expect neither
        // to be null.
        return showLogo == other.showLogo && title.equals(other.title) && body.equals(other.body);
    }

    @Override
    public int hashCode() {
        int result = Boolean.hashCode(showLogo) * 31;
        result = (title.hashCode() + result) * 31;
        return body.hashCode() + result;
    }

    @Override
    public String toString() {
        return "Page(showLogo=" + showLogo + ", title=" + title + ", body=" + body + ")";
    }
}
