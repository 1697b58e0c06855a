/*
 * Chooses a rule set from the terminal's TRANSACTION_OPERATION_MODE parameter by mapping each
 * OP_MODE code to one implementation. Null configuration, a missing mode or an unknown mode all
 * fall back to DefaultRegionalPaymentRules. The class holds only static members behind a private
 * constructor.
 */
package com.calvotro.core.regionalization;

import com.calvotro.core.api.terminal.fd40.TerminalParams;

public class RegionalRulesFactory {

  public static final int OP_MODE_DEFAULT = 0;
  public static final int OP_MODE_GERMAN = 1;
  public static final int OP_MODE_CANADA = 2;
  public static final int OP_MODE_ARGENTINA = 3;
  public static final int OP_MODE_NEXO = 4;
  public static final int OP_MODE_UK_IE = 5;

  private RegionalRulesFactory(){
  }

  public static RegionalPaymentRules newRegionalPaymentRules(TerminalParams configuredParams){

    if (configuredParams == null) {
      // Even with null configuration, the returned rules hold a newly constructed TerminalParams
      // rather than null.
      return new DefaultRegionalPaymentRules(new TerminalParams());
    }

    Long currentOperationMode = configuredParams.getLongParam(TerminalParams.Param.TRANSACTION_OPERATION_MODE);
    if (currentOperationMode == null) {
      return new DefaultRegionalPaymentRules(configuredParams);
    }

    // intValue keeps only the low 32 bits, so a mode of 4294967297 (2^32 + 1) becomes 1 and
    // selects the German rules. Any value outside 0 to 5 reaches the default branch.
    switch (currentOperationMode.intValue()){
      case OP_MODE_DEFAULT:
        return new DefaultRegionalPaymentRules(configuredParams);
      case OP_MODE_GERMAN:
        return new GermanRegionalPaymentRules(configuredParams);
      case OP_MODE_CANADA:
        return new CanadaRegionalPaymentRules(configuredParams);
      case OP_MODE_ARGENTINA:
        return new ArgentinaRegionalPaymentRules(configuredParams);
      case OP_MODE_NEXO:
        return new NexoRegionalPaymentRules(configuredParams);
      case OP_MODE_UK_IE:
        return new UkIeRegionalPaymentRules(configuredParams);
      default:
        return new DefaultRegionalPaymentRules(configuredParams);
    }
  }
}
