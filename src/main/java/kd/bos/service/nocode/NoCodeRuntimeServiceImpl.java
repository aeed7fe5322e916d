/*
 * Evaluates no-code formula expressions against the variables held in a NoCodeExpCtx. The pipeline
 * starts with prepareExpression, and a blank result short-circuits to null. Otherwise the text is
 * parsed, and each variable name it uses is resolved through ctx.getVarValue and formatVarValue
 * into an engine map. The function names found in the parse tree become user functions bound to a
 * NoCodeExpressionContextAdapter and the lazily loaded function library, and FormulaEngine then
 * executes the expression. getExpressionValue logs, traces and rethrows runtime failures, while
 * tryGetExpressionValue turns any failure into the expression text. Subclasses can reshape the
 * text and the variable values through the two protected hooks.
 */
package kd.bos.service.nocode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.ExprFuncCreator;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.nocode.express.NoCodeExpCtx;
import kd.bos.orm.query.QFilter;
import kd.bos.service.nocode.express.NoCodeExpressionContextAdapter;

/**
 * 无代码运行时服务，执行无代码表达式获得表达式的值
 *
 */
public class NoCodeRuntimeServiceImpl implements NoCodeRuntimeService {
	/**
	 * Span type, span name and tag keys shared by the success span and the failure span.
	 */
	private static final Log logger = LogFactory.getLog(NoCodeRuntimeServiceImpl.class);
	private static final String SPAN_TYPE_FORMULA = "nocode_formula";
	private static final String SPAN_NAME_GETEXPRESSIONVALUE = "NoCodeRuntimeServiceImpl.getExpressionValue";
	private static final String SPAN_PARAM_EXPRESSION = "expression";
	private static final String SPAN_PARAM_CTX = "ctx";
	private static final String SPAN_PARAM_RESULT = "result";

	/**
	 * Filled on the first getFuncLib call and then reused by every evaluation on this instance.
	 */
	private FunctionManage funcLib;

	public static final String NOCODEBILL = "nocodebill";// 无代码单据

	@Override
	public boolean isNoCodeBill(String formId) {
		// An unknown form with no config yields false; otherwise the model type must match
		// NOCODEBILL ignoring case.
		FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
		if (formConfig != null) {
			return NOCODEBILL.equalsIgnoreCase(formConfig.getModelType());
		}
		return false;
	}

	@Override
	public boolean getConditionExpressionValue(NoCodeExpCtx ctx) throws KDException {
		Object expressionValue = getExpressionValue(ctx);
		// Any non-Boolean result counts as false, including null from a blank expression and a
		// string such as "TRUE".
		if (expressionValue instanceof Boolean) {
			return (Boolean) expressionValue;
		}
		return false;
	}

	@Override
	public Object getExpressionValue(NoCodeExpCtx ctx) throws KDException {
		final String expression = prepareExpression(ctx);
		// Blank text is never parsed, so callers get null rather than an engine error.
		if (StringUtils.isBlank(expression)) {
			return null;
		}
		Expr expr = FormulaEngine.parseFormula(expression);
		String[] vars = FormulaEngine.extractVariables(expression);
		// Sorting fixes the order in which ctx.getVarValue is called for the names; the map itself
		// is unordered.
		Arrays.sort(vars);
		Map<String, Object> engineCtx = new HashMap<>(vars.length);
		for (int i = 0; i < vars.length; i++) {
			final String var = vars[i];
			Object varValue = ctx.getVarValue(var);
			// Each value passes through the hook before it enters the engine map, so overrides see
			// every variable.
			varValue = formatVarValue(varValue, ctx);
			engineCtx.put(var, varValue);
		}
		UDFunctionVisitor funVisitor = new UDFunctionVisitor();
		expr.accept(funVisitor);
		// The set drops repeated names, so a function called twice in one expression is created
		// once.
		Set<String> funcs = new HashSet<>();
		funcs.addAll(funVisitor.getFuncNames());
		NoCodeExpressionContextAdapter expContext = new NoCodeExpressionContextAdapter(ctx);
		// The created functions resolve their own lookups through the adapter, which reads the
		// same ctx as the variable map.
		BOSUDFunction[] functions = ExprFuncCreator.createUDFunctions(funcs, getFuncLib(), expContext);
		try {
			Object result = FormulaEngine.execExcelFormula(expr, engineCtx, functions);
			// A success span is written only when realtime tracing is on, and it records the
			// expression, the context and the result.
			if (EntityTracer.isRealtime()) {
				try (EntityTraceSpan span =
						EntityTracer.create(SPAN_TYPE_FORMULA, SPAN_NAME_GETEXPRESSIONVALUE);) {
					span.addTag(SPAN_PARAM_EXPRESSION, expression);
					span.addLocaleTag(SPAN_PARAM_CTX, ctx);
					span.addLocaleTag(SPAN_PARAM_RESULT, result);
				}
			}
			return result;
		} catch (RuntimeException e) {
			logger.error(e);
			logger.error("expression:" + expression);
			try (EntityTraceSpan span =
					EntityTracer.create(SPAN_TYPE_FORMULA, SPAN_NAME_GETEXPRESSIONVALUE);) {
				span.addLocaleTag(SPAN_PARAM_EXPRESSION, expression);
				span.addLocaleTag(SPAN_PARAM_CTX, ctx);
				span.throwException(e);
			}
			throw e;
		}
	}

	@Override
	public Object tryGetExpressionValue(NoCodeExpCtx ctx) {
		final String expression = prepareExpression(ctx);
		if (StringUtils.isBlank(expression)) {
			return null;
		}
		try {
			Expr expr = FormulaEngine.parseFormula(expression);
			String[] vars = FormulaEngine.extractVariables(expression);
			Arrays.sort(vars);
			Map<String, Object> engineCtx = new HashMap<>(vars.length);
			for (int i = 0; i < vars.length; i++) {
				final String var = vars[i];
				Object varValue = ctx.getVarValue(var);
				varValue = formatVarValue(varValue, ctx);
				engineCtx.put(var, varValue);
			}
			UDFunctionVisitor funVisitor = new UDFunctionVisitor();
			expr.accept(funVisitor);
			Set<String> funcs = new HashSet<>();
			funcs.addAll(funVisitor.getFuncNames());
			NoCodeExpressionContextAdapter expContext = new NoCodeExpressionContextAdapter(ctx);
			BOSUDFunction[] functions = ExprFuncCreator.createUDFunctions(funcs, getFuncLib(), expContext);

			Object result = FormulaEngine.execExcelFormula(expr, engineCtx, functions);
			if (EntityTracer.isRealtime()) {
				try (EntityTraceSpan span =
						EntityTracer.create(SPAN_TYPE_FORMULA, SPAN_NAME_GETEXPRESSIONVALUE);) {
					span.addTag(SPAN_PARAM_EXPRESSION, expression);
					span.addLocaleTag(SPAN_PARAM_CTX, ctx);
					span.addLocaleTag(SPAN_PARAM_RESULT, result);
				}
			}
			return result;
		} catch (Exception e) {
			logger.error(e);
			logger.error("expression:" + expression);
			return expression;
		}
	}

	/**
	 * 表达式准备
	 *
	 * @param ctx
	 * @return 表达式
	 */
	protected String prepareExpression(NoCodeExpCtx ctx) {
		// The base hook returns the ctx text unchanged. An override changes what both evaluation
		// methods parse, but not getNotifyExpression, which reads ctx directly.
		return ctx.getExpression();
	}

	/**
	 * 对表达式的变量取值进行加工
	 *
	 * @param varValue
	 * @param ctx
	 * @return 加工后的变量值
	 */
	protected Object formatVarValue(Object varValue, NoCodeExpCtx ctx) {
		// Identity in the base class; it is called once per variable name during evaluation.
		return varValue;
	}

	/**
	 * 检验表达式是否正确，返回错误提示文本
	 *
	 * @param ctx
	 *            校验ctx
	 * @return 错误文本
	 */
	@Override
	public String checkExpression(NoCodeExpCtx ctx) {
		try {
			// Validation runs a full evaluation. Only a KDException becomes an error text; other
			// runtime exceptions propagate, and null means the evaluation succeeded or the
			// expression was blank.
			getExpressionValue(ctx);
		} catch (KDException e) {
			return e.getMessage();
		}
		return null;
	}

	/**
	 * 获取函数库[懒加载]
	 */
	protected FunctionManage getFuncLib() {
		// Loaded once, on first use, and then cached in the field.
		if (funcLib == null) {
			funcLib = FunctionManage.get();
		}
		return funcLib;
	}

	@Override
	public QFilter getQFilter(String entityNumber, String filterJson) {
		// 按需实现
		return null;
	}

	@Override
	public String getNotifyExpression(NoCodeExpCtx ctx) {
		// Returns the raw ctx text, bypassing prepareExpression.
		return ctx.getExpression();
	}

}
