package raltetia.AntiCaps.mlib.apis.packet;

import raltetia.AntiCaps.mlib.apis.PacketAPI;

public class PacketAPI_v1_8_8 extends PacketAPI {
}
