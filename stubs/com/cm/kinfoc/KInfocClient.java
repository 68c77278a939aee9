/*
 * Stands in for the reporting SDK's client (not available); the app only names the type.
 */
package com.cm.kinfoc;

public class KInfocClient {
}
