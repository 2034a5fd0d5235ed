/*
 * A stateless ValueMapper singleton whose map casts its input to Payload and returns
 * ResultHelpers.convert of it; any non-Payload input throws ClassCastException.
 */
package app.result;

import handlers.ValueMapper;
import payloads.Payload;

public final class ValueConverter implements ValueMapper {
    public static final ValueConverter INSTANCE = new ValueConverter();

    public static ValueMapper getInstance() {
        return INSTANCE;
    }

    @Override
    public Object map(Object obj) {
        return ResultHelpers.convert((Payload) obj);
    }
}
