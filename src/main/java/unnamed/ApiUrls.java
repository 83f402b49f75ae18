package unnamed;

// The addresses of the link service that turns the page's stream map into {"hd": ..., "sd": ...}.
// Its real address is not known: both use a placeholder host under the reserved .invalid domain.
// Requests reach the stand-in server through the JVM's http proxy setting (http.proxyHost/http.proxyPort).
public class ApiUrls {

    public static String linkMp4Url = "http://link-service.invalid/linkmp4";

    public static String linkMp4InfoUrl = "http://link-service.invalid/linkmp4info";
}
