package app.model;

import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;

import util.StringUtils;

/**
 * Bot with a display name and a link that is resolved to another url asynchronously.
 */
public class Bot extends BinderEntity {

    private String name;
    private String url;
    private String resolvedUrl;

    public Bot() {
    }

    /**
     * Starts resolving the bot url and returns the last resolved value.
     *
     * @return the last resolved url of the bot, or null if none has been resolved yet.
     */
    public String fetchResolvedUrl() {
        // Each call with a non-empty url fires a new resolve request; the value returned is
        // whatever an earlier request stored, so the first call returns null.
        if (!StringUtils.isEmpty(url)) {
            MyProfileInteractorImpl.getInstance().resolveLink(url, new ResultListener<String>() {
                @Override
                public void onSuccess(String s) {
                    // Written from the listener, so a later fetchResolvedUrl call sees it; errors
                    // leave the previous value in place.
                    resolvedUrl = s;
                }

                @Override
                public void onError(int code, String errorMessage) {

                }
            });
        }
        return resolvedUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Bot{");
        sb.append("mName='").append(name).append('\'');
        sb.append(", mUrl='").append(url).append('\'');
        sb.append('}');
        return sb.toString();
    }


}
