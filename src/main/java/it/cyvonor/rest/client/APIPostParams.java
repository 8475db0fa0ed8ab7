/*
 * Describes a POST body and receives its upload progress.
 */
package it.cyvonor.rest.client;

public interface APIPostParams {
    public String getContentType();
    public void onProgress(long uploaded, int percent);
    public boolean isMultipart();
}
