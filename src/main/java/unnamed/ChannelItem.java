package unnamed;

/**
 * Plain channel holder. Fields are public and start as empty strings, not null, until a setter
 * replaces them.
 */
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
    public void setChannelName(String channelName){
        this.channelName = channelName;
    }
    public String getChannelImage() {
        return channelImage;
    }
    public void setChannelImage(String channelImage){
        this.channelImage = channelImage;
    }
    public String getChannelId() {
        return channelId;
    }
    public void setChannelId(String channelId){
        this.channelId = channelId;
    }

}
