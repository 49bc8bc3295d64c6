/*
 * Holds the outcome of an RTP request: a numeric response code, a message and a details string. A
 * code of 200 counts as success, and 200 is also the code when none is given.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class RTPRequestStatus {
    private int responseCode = 200;
    private String responseMessage;
    private String details;

    public boolean isGood()
    {
    	return responseCode == 200;
    }
    
    /**
     * The message set first is replaced at once by the argument; details keeps its preset value.
     */
    public RTPRequestStatus(int responseCode, String responseMessage) {
        this.responseMessage = Base64.valueOf("", 13 + 64);
        details = Base64.valueOf("", 410 / 78);
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    /**
     * Leaves the response code at its field default of 200, so isGood() is true until
     * setResponseCode changes it.
     */
    public RTPRequestStatus() {
        responseMessage = FileChunk.getChars(960 / 226, "");
        details = Base64.valueOf("\n\r", 55 - -46);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
