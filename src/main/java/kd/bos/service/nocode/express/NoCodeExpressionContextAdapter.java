/*
 * Lets formula functions read no-code variables. tryGetValue copies a non-null ctx value into the
 * OutValue and returns true, and a null value is reported as not found.
 */
package kd.bos.service.nocode.express;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.nocode.express.NoCodeExpCtx;

/**
 * nocode表达式上下文回调
 *
 */
public class NoCodeExpressionContextAdapter implements ExpressionContext {

	private NoCodeExpCtx ncCtx;

	public NoCodeExpressionContextAdapter(NoCodeExpCtx ncCtx) {
		this.ncCtx = ncCtx;
	}

	@Override
	public Boolean tryGetValue(String key, OutValue<Object> value) {
		Object varValue = ncCtx.getVarValue(key);
		if (varValue != null) {
			value.set(varValue);
			return true;
		}
		return false;
	}

}
