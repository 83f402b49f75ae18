package unnamed;

public class ChannelItem {
    public String channelName, channelImage, channelId;
    public ChannelItem(){

        channelName = "";
        channelImage = "";
        channelId = "";

    }
    public String getChannelName() {
        return channelName;
    }
    public void setChannelName(String str){
        channelName = str;
    }
    public String getChannelImage() {
        return channelImage;
    }
    public void setChannelImage(String str){
        channelImage = str;
    }
    public String getChannelId() {
        return channelId;
    }
    public void setChannelId(String str){
        channelId = str;
    }

}
