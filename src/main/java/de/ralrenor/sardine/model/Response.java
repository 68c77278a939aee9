package de.ralrenor.sardine.model;

import com.github.sardine.model.Error;
import com.github.sardine.model.Propstat;

import org.simpleframework.xml.Element;

/**
 * Mapped to one response element by Simple XML. Only href must be present; the other child
 * elements may be missing and then stay null.
 */
public class Response {

    @Element
    protected String             href;

    @Element(required = false)
    protected String             status;

    @Element(required = false)
    protected Propstat           propstat;

    @Element(required = false)
    protected String             responsedescription;

    @Element(required = false)
    protected Error              error;

    /**
     * Gets the value of the href property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHref() {
        // Never returns null. A missing href becomes an empty string, which is stored so later
        // calls return the same value.
        if (href == null) {
            href = new String();
        }
        return this.href;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setStatus(String value) {
        this.status = value;
    }

    /**
     * Gets the value of the propstat property.
     * 
     * @return possible object is {@link Propstat }
     * 
     */
    public Propstat getPropstat() {
        // Creates and keeps an empty Propstat on first access, so callers always get the same
        // instance without a null check.
        if (propstat == null) {
            propstat = new Propstat();
        }
        return propstat;
    }

    /**
     * Gets the value of the error property.
     * 
     * @return possible object is {@link Error }
     * 
     */
    public Error getError() {
        return error;
    }

    /**
     * Sets the value of the error property.
     * 
     * @param value
     *            allowed object is {@link Error }
     * 
     */
    public void setError(Error value) {
        this.error = value;
    }

    /**
     * Gets the value of the responsedescription property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getResponsedescription() {
        return responsedescription;
    }

    /**
     * Sets the value of the responsedescription property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setResponsedescription(String value) {
        this.responsedescription = value;
    }

}
