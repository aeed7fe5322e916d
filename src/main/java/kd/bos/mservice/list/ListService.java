/*
 * List query operations, each taking a ListQueryParameter and answering a raw ListServiceResult.
 * The summary call also takes the names of the fields to total.
 */
package kd.bos.mservice.list;

/**
 * 列表查询服务：按列表查询参数取列表行数、单据数和字段合计
 */
public interface ListService {

    ListServiceResult getListRealCount(ListQueryParameter listQueryParameter);

    ListServiceResult getBillDataCount(ListQueryParameter listQueryParameter);

    ListServiceResult getListSummaryResult(ListQueryParameter listQueryParameter, String... sumFields);
}
