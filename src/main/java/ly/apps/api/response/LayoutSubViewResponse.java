/*
 * Declares an empty response type with no fields or behavior.
 */
package ly.apps.api.response;

public class LayoutSubViewResponse {}
