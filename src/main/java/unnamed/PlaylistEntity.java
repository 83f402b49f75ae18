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

    public PlaylistEntity(int id, String nam1, String img, int count){
        playlistId = id;
        this.name = nam1;
        image = img;
        this.count = count;
    }

    public void setAutoId(int id){
        autoId = id;
    }

    public String getName() {
        return name;
    }
    public void setName(String str){
        name = str;
    }
    public String getImage() {
        return image;
    }
    public void setImage(String str){
        image = str;
    }
    public int getPlaylistId() {
        return playlistId;
    }
    public void setPlaylistId(int str){
        playlistId = str;
    }
    public int getCount() {
        return count;
    }
    public void setCount(int count){
        this.count = count;
    }

    @Override
    public String toString(){
        return "MyPlayListEntity [id_auto=" + autoId + ",\n playlistId=" + playlistId +",\n name=" + name +",\n image=" + image +",\n count="+count+
                "]";
    }

}
