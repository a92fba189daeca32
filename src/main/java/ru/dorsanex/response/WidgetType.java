/*
 * Holds the type code as a string; the getter returns it unchanged.
 */
package ru.dorsanex.response;

/** The widget endpoint answer: typeCode "1" stories (posts), "2" highlights (albums). */
public class WidgetType {
    public String typeCode;

    public String getTypeCode() {
        return typeCode;
    }
}
