/*
 * MessageFactory that delegates to its factories in order, using the first whose isSupported
 * accepts the message type.
 */
package app.analytics2;

public final class MessageFactoryChain implements MessageFactory {
    public final MessageFactory[] factories;

    @Override
    public MessageInfo factoryFor(Class<?> messageType) {
        MessageFactory[] array = this.factories;
        int i = 0;

        MessageFactory factory;
        do {
            // The search covers the first two factories; if neither supports the type, it ends
            // with an UnsupportedOperationException whose message carries the class name.
            if (i >= 2) {
                String name = messageType.getName();
                throw new UnsupportedOperationException(name.length() != 0 ? "No factory is available for message type: ".concat(name) : new String("No factory is available for message type: "));
            }

            factory = array[i];
            ++i;
        } while(!factory.isSupported(messageType));

        return factory.factoryFor(messageType);
    }

    @Override
    public boolean isSupported(Class<?> messageType) {
        MessageFactory[] array = this.factories;
        int i = 0;

        MessageFactory factory;
        do {
            // Runs the same two-factory search as factoryFor, but reports false instead of
            // throwing.
            if (i >= 2) {
                return false;
            }

            factory = array[i];
            ++i;
        } while(!factory.isSupported(messageType));

        return true;
    }

    public MessageFactoryChain(MessageFactory... factories) {
        this.factories = factories;
    }
}
