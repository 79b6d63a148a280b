// Stand-in for cn.bertsir.zbar QrConfig (scanner settings). The stand-in scanner has no camera, so there is
// nothing to set.
package cn.bertsir.zbar;

public class QrConfig {
}
