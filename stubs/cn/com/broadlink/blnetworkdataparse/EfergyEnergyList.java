// Stand-in for the plugs' SDK: one section of a plug's year of daily entries.
package cn.com.broadlink.blnetworkdataparse;

/** Sections 0-3 hold 75 days each, section 4 the last 65 (ending with yesterday). */
public class EfergyEnergyList extends BLSP2EnergyList {
}
