/*
 * Request of type SEARCH for one page of results, given by an offset and an element count,
 * optionally narrowed to a single session.
 */
package com.ralmedex.java.lib.connection.requestPos;

import com.ralmedex.java.lib.annotation.JsonElement;
import com.ralmedex.java.lib.annotation.JsonSerializable;
import com.ralmedex.java.lib.connection.RequestPos;

@JsonSerializable
public class SearchRequest extends RequestPos {

    @JsonElement(key = "Offset")
    private int offset;

    @JsonElement(key = "Elements")
    private int elements;

    /**
     * A boxed Long, so a search can leave the session null, unlike the primitive session in the
     * payment requests.
     */
    @JsonElement(key = "Session")
    private Long session;

    public SearchRequest() {
        super(RequestType.SEARCH);
    }

    /**
     * Chains to this() for the type, then stores the values as given; offset and elements are not
     * range-checked and session may be null.
     */
    public SearchRequest(int offset, int elements, Long session) {
        this();

        this.offset = offset;
        this.elements = elements;
        this.session = session;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setElements(int elements) {
        this.elements = elements;
    }

    public int getOffset() {
        return offset;
    }

    public int getElements() {
        return elements;
    }

    public Long getSession() {
        return session;
    }

    public void setSession(Long session) {
        this.session = session;
    }
}
