package bridavex.swiftconnection.remote;

// The keys of the DVR's IR remote, sent by name
public enum IRCommand
{
    Record, Lock,
    _1, _2, _3, _4, _5, _6, _7, _8, _9, Mute, _0, _l0Plus,
    MenuPause, Escape, UpSlow, LeftRewind, EnterMode, RightForward, DownStop,
    Play, Auto, PIP, OSD, IrisOpen, Zoom, Tour, IrisClose,
    _2x2, PTZ, _3x3, _13ch, _4x4
}
