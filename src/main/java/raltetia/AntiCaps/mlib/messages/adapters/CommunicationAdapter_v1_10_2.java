/*
 * Empty CommunicationAdapter subclass that adds no fields or methods of its own.
 */
package raltetia.AntiCaps.mlib.messages.adapters;

import raltetia.AntiCaps.mlib.messages.CommunicationAdapter;

public class CommunicationAdapter_v1_10_2 extends CommunicationAdapter {
}
