/*
 * Base for trackable events: package code sets type, name, context and context parameters
 * directly, while the public chaining setters pass caller input through ParameterSanitizer before
 * storing it.
 */
package app.tracking;

import android.content.Context;

import java.util.Map;

public abstract class Event {


    /**
     * The context of the event
     */
    protected Context context;
    /**
     * The type of the event
     */
    protected String eventType;
    /**
     * The name of the event
     */
    protected String eventName;
    /**
     * The event category
     */
    protected String category;
    /**
     * The event comment
     */
    protected String comment;
    /**
     * The context parameters of the event
     */
    protected Map contextParameters;
    /**
     * The custom parameters map that is filled by the setter
     */
    protected Map customParameters;

    void setContext(Context context) {
        this.context = context;
    }

    void setEventType(String eventType) {
        this.eventType = eventType;
    }

    void setContextParameters(Map contextParameters) {
        this.contextParameters = contextParameters;
    }

    Map getContextParameters() {
        return contextParameters;
    }

    Map getCustomParameters() {
        return customParameters;
    }

    void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getCategory() {
        return category;
    }

    /**
     * ALPHANUMERIC_LENGTH replaces each disallowed character with a dot and cuts the result to 255
     * characters; null stays null.
     */
    public Event setCategory(String category) {
        this.category = ParameterSanitizer.sanitize(category, "category", ParameterSanitizer.SanitizeMode.ALPHANUMERIC_LENGTH);
        return this;
    }

    public String getComment() {
        return comment;
    }

    /**
     * DEFAULT mode stores the comment unchanged.
     */
    public Event setComment(String comment) {
        this.comment = ParameterSanitizer.sanitize(comment, "comment", ParameterSanitizer.SanitizeMode.DEFAULT);
        return this;
    }

    /**
     * A null map leaves any earlier custom parameters in place; otherwise keys and values are cut
     * to 255 characters into a new map, so later changes to the caller's map are not seen.
     */
    public Event setCustomParameters(Map customParameters) {
        if (customParameters != null) {
            this.customParameters = ParameterSanitizer.sanitizeMap(customParameters, "CustomEventParameters", ParameterSanitizer.SanitizeMode.LENGTH);
        }
        return this;
    }

    public String getEventName() {
        return eventName;
    }

    public abstract String getEventType();


}
