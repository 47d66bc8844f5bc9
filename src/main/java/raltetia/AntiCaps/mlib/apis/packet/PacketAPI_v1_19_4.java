package raltetia.AntiCaps.mlib.apis.packet;

import raltetia.AntiCaps.mlib.apis.PacketAPI;

public class PacketAPI_v1_19_4 extends PacketAPI {
}
