package raltetia.AntiCaps.mlib.apis.packet;

import raltetia.AntiCaps.mlib.apis.PacketAPI;

public class PacketAPI_v1_10_2 extends PacketAPI {
}
