/*
 * Combines ResultSink and SyncListener under one result type parameter.
 */
package app.observers

import app.sync.SyncListener

interface ResultListener<R>: ResultSink<R>, SyncListener<R>
