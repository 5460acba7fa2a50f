/*
 * Extends DomoDisplay so that the value shown is the result of a JEval formula, with the decoded
 * integer bound to the variable "value". The result is printed with a fixed number of decimals. A
 * result that is not a number is shown as "#RES:" followed by the text, and an evaluation error as
 * "#EVAL".
 */
package garmeto.domogui;

import java.text.DecimalFormat;

import garmeto.polling.PollingTimer;

import net.sourceforge.jeval.EvaluationException;
import net.sourceforge.jeval.Evaluator;

public class DomoDisplayFormula extends DomoDisplay {
    private static final long serialVersionUID = 2932302795323698070L;

    private String m_formula;
    private Evaluator m_evaluator;
    private DecimalFormat m_decimalFormat;

    private void internal_initialise(String formula, int decimals)
    {
        m_formula = formula;
        m_evaluator = new Evaluator();
        StringBuilder decimalFormatString;
        // The pattern has one "0" per decimal: 2 gives "0.00", so 3.14159 is shown as 3.14; zero
        // or a negative count gives "0", which means no decimals.
        if(decimals > 0) {
            decimalFormatString = new StringBuilder("0.");
            for(int i=0; i<decimals; i++) {
                decimalFormatString.append('0');
            }
        } else {
            decimalFormatString = new StringBuilder("0");
        }
        m_decimalFormat = new DecimalFormat(decimalFormatString.toString());
    }

    public DomoDisplayFormula(String formula, int decimals, int orientation, String label, PollingTimer poller)
    {
        super(orientation, label, poller);
        internal_initialise(formula, decimals);
    }

    public DomoDisplayFormula(String formula, int decimals, int orientation, String label, int refreshMillis)
    {
        super(orientation, label, refreshMillis);
        internal_initialise(formula, decimals);
    }

    protected String getDisplayValue(int readValue)
    {
        // The variable is rebound on every read, so the formula always sees the latest decoded
        // value.
        m_evaluator.putVariable("value", Integer.toString(readValue));

        try {
            String result = m_evaluator.evaluate(m_formula);
            double doubleResult;
            try {
                // The evaluator returns text; if it does not parse as a number, the raw result is
                // shown after the "#RES:" prefix instead of being formatted.
                doubleResult = Double.parseDouble(result);
            } catch(NumberFormatException nfe) {
                return "#RES:" + result;
            }

            return m_decimalFormat.format(doubleResult);
        } catch (EvaluationException e) {
            return "#EVAL";
        }
    }
}
