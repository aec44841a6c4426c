/*
 * Timeout handler whose create builds a handler per timeout and whose close throws no checked
 * exception.
 */
package com.talbevan.olachat.libs.mariadb.jdbc.util.timeout;

public interface QueryTimeoutHandler extends AutoCloseable {
    QueryTimeoutHandler create(final int timeoutInSeconds);

    @Override
    void close();
}
