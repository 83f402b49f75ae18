/*
 * Plain holder for one comment: author name and image URL, comment text, published date and id,
 * each left null until set.
 */
package unnamed;

public class YoutubeComment {
    /**
     * Only the default constructor exists, so every field starts null.
     */
    private String userName, comment, publishedDate, id;
    private String title;
    private String authorImageUrl;

    public String getAuthorImageUrl() {
        return authorImageUrl;
    }

    public void setAuthorImageUrl(String authorImageUrl) {
        this.authorImageUrl = authorImageUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPublishedDate() {
        return publishedDate;
    }

    public void setPublishedDate(String publishedDate) {
        this.publishedDate = publishedDate;
    }
    @Override
    public String toString() {
        // The output includes title but leaves out id and authorImageUrl.
        return "YoutubeComment [userName=" + userName + ", title=" + title
                + ", comment=" + comment + ", publishedDate=" + publishedDate
                + "]";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
