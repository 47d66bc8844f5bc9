package raltetia.AntiCaps.mlib.apis;

/**
 * The packet API of one server version, chosen by AdapterInitializer.
 */
public abstract class PacketAPI {
}
