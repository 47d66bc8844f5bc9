package raltetia.AntiCaps.mlib.messages;

/**
 * The messaging adapter of one server version, chosen by AdapterInitializer.
 */
public abstract class CommunicationAdapter {
}
