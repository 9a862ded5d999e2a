/*
 * Signals a closed connection; extending Throwable, not Exception, means catch (e: Exception)
 * blocks skip it.
 */
package org.evritec.okesip

class ClosedConnectionThrowable : Throwable("Closed Connection")
