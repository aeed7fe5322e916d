package kd.bos.metadata.form.spread;

import kd.bos.metadata.form.ControlAp;

/** Stand-in of the platform's spreadsheet control appearance. */
public class SpreadAp extends ControlAp {
}
