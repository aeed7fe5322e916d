package kd.bos.nocode;

import kd.bos.exception.KDException;
import kd.bos.nocode.express.NoCodeExpCtx;
import kd.bos.orm.query.QFilter;

/** Stand-in of the platform's no-code runtime service interface. */
public interface NoCodeRuntimeService {
    boolean isNoCodeBill(String formId);

    boolean getConditionExpressionValue(NoCodeExpCtx ctx) throws KDException;

    Object getExpressionValue(NoCodeExpCtx ctx) throws KDException;

    Object tryGetExpressionValue(NoCodeExpCtx ctx);

    String checkExpression(NoCodeExpCtx ctx);

    QFilter getQFilter(String entityNumber, String filterJson);

    String getNotifyExpression(NoCodeExpCtx ctx);
}
