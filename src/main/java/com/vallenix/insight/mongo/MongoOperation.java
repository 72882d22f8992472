/*
 * Generic callback contract: compute a value from a Mongo DB handle, or produce one without it.
 */
package com.vallenix.insight.mongo;

import com.mongodb.DB;

public interface MongoOperation<T> {
    T withMongoConnection(DB db);

    T createEmptyReturnValue();
}
