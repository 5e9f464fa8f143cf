package k.gcm.lib.model;

/**
 * One app of the "more apps" list: its name, store page, description and icon address.
 */
public class MoreAppsModel
{
    /**
     * Each field stays null until its setter runs; the getters return what was set, null included.
     */
    private String appName;
    private String appUrl;
    private String appDescription;
    private String appImageUrl;

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getAppUrl()
    {
        return appUrl;
    }

    public void setAppUrl(String appUrl)
    {
        this.appUrl = appUrl;
    }

    public String getAppDescription()
    {
        return appDescription;
    }

    public void setAppDescription(String appDescription)
    {
        this.appDescription = appDescription;
    }

    public String getAppImageUrl()
    {
        return appImageUrl;
    }

    public void setAppImageUrl(String appImageUrl)
    {
        this.appImageUrl = appImageUrl;
    }
}
