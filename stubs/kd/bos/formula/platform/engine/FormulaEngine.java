// Stand-in for the host platform: the formula engine. Dotted paths in a formula are read from
// the variables (an entry gives its first row); the arithmetic is handed on to EvalEx.
package kd.bos.formula.platform.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ezylang.evalex.Expression;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FormulaEngine {
    private static final Pattern PATH = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

    /** Custom function libraries; the formulas run here call none of them. */
    public static void registerFunctions(Object... functions) {
    }

    public static Object runFormula(String formula, Map<String, Object> variables) {
        List<Object> values = new ArrayList<>();
        StringBuilder expression = new StringBuilder();
        Matcher m = PATH.matcher(formula);
        while (m.find()) {
            String[] path = m.group().split("\\.");
            if (!variables.containsKey(path[0])) {
                m.appendReplacement(expression, m.group());
                continue;
            }
            Object value = variables.get(path[0]);
            for (int i = 1; i < path.length; i++) {
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) value;
                    value = rows.isEmpty() ? null : rows.get(0);
                }
                value = value instanceof DynamicObject ? ((DynamicObject) value).get(path[i]) : null;
            }
            if (value == null) {
                throw new RunFormulaException(m.group() + " has no value", null);
            }
            m.appendReplacement(expression, "v" + values.size());
            values.add(value);
        }
        m.appendTail(expression);
        try {
            Expression exp = new Expression(expression.toString());
            for (int i = 0; i < values.size(); i++) {
                exp.with("v" + i, values.get(i));
            }
            return exp.evaluate().getValue();
        } catch (Exception e) {
            throw new RunFormulaException(formula, e);
        }
    }
}
