/*
 * Holds one playlist's record: an auto id, the playlist id, name, image and video count. The
 * no-argument form starts with id 0, empty name and image, and count 0. The four-argument form
 * sets everything except the auto id.
 */
package unnamed;

public class PlaylistEntity {

    private int autoId;
    private int playlistId = 0;
    private String name;
    private String image;
    private int count = 0;

    public PlaylistEntity(){
        playlistId = 0;
        name = "";
        image = "";

    }

    public PlaylistEntity(int playlistId, String name, String image, int count){
        this.playlistId = playlistId;
        this.name = name;
        this.image = image;
        this.count = count;
    }

    /**
     * autoId can be set but has no getter here; it is shown only in toString.
     */
    public void setAutoId(int id){
        autoId = id;
    }

    public String getName() {
        return name;
    }
    public void setName(String name){
        this.name = name;
    }
    public String getImage() {
        return image;
    }
    public void setImage(String image){
        this.image = image;
    }
    public int getPlaylistId() {
        return playlistId;
    }
    public void setPlaylistId(int playlistId){
        this.playlistId = playlistId;
    }
    public int getCount() {
        return count;
    }
    public void setCount(int count){
        this.count = count;
    }

    @Override
    public String toString(){
        // Each field after the auto id starts on a new line in the output.
        return "MyPlayListEntity [id_auto=" + autoId + ",\n playlistId=" + playlistId +",\n name=" + name +",\n image=" + image +",\n count="+count+
                "]";
    }

}
