package br.com.obnelia.tools.comscore.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Bean
 * <p/>
 * BUSINESS SUMMARY
 * <p/>
 * This class have all information about parameters to log in Comscore sever
 * <p/>
 *
 */
public class ComscoreBean {

    /**
     * Gson fills the fields below by their serialized names; the boxed Boolean fields stay null
     * when a key is absent, which merge relies on.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("app-name")
    private String mAppName;

    /**
     * The JSON key is spelled "costumer-c2", and incoming config must use that exact spelling to
     * fill this field.
     */
    @SerializedName("costumer-c2")
    private String mCustomerC2;

    @SerializedName("enabled")
    private Boolean mEnabled;

    @SerializedName("publisher-secret")
    private String mPublisherSecret;

    @SerializedName("secure")
    private Boolean mSecure;

    /**
     * Return the parameter to make secure or not the Comscore client.
     */
    public Boolean isSecure() {
        return mSecure;
    }

    /**
     * Set the parameter to make secure or not the Comscore client.
     *
     * @param secure <code>true</code> to make the client secure, <code>false</code> otherwise
     */
    public void setSecure(boolean secure) {
        mSecure = secure;
    }

    /**
     * Return if is enabled to call the service or not
     *
     * @return <code>true</code> if enabled, <code>false</code> if is not
     */
    public Boolean getEnabled() {
        return mEnabled;
    }

    /**
     * Return the C2 provided by Comscore
     *
     * @return String wich represents the code
     */
    public String getCustomerC2() {
        return mCustomerC2;
    }

    /**
     * Return the Publisher Secret necessary to make the call to Comscore
     *
     * @return String wich represents the publisher secret code
     */
    public String getPublisherSecret() {
        return mPublisherSecret;
    }

    /**
     * Return the App Name registered in Comscore panel
     *
     * @return String wich represents the App Name
     */
    public String getAppName() {
        return mAppName;
    }

    /**
     * Mix those information with other object.
     * <p/>
     * If some variable was filled, this will overwrited by same variable from toCompareObject
     *
     * @param toCompareObject Object which have information that can be updated or aligned with this object
     */
    public void merge(ComscoreBean toCompareObject) {
        if (toCompareObject != null) {
            if (null != toCompareObject.mEnabled) {
                this.mEnabled = toCompareObject.mEnabled;
            }
            if (null != toCompareObject.mCustomerC2) {
                this.mCustomerC2 = toCompareObject.mCustomerC2;
            }
            if (null != toCompareObject.mPublisherSecret) {
                this.mPublisherSecret = toCompareObject.mPublisherSecret;
            }
            if (null != toCompareObject.mAppName) {
                this.mAppName = toCompareObject.mAppName;
            }
            if (null != toCompareObject.mSecure) {
                this.mSecure = toCompareObject.mSecure;
            }
        }
    }

}
