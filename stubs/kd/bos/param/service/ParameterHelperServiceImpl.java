package kd.bos.param.service;

/** Stand-in: the root organisation of parameters, from the setting "param.rootorgid" (default 100000). */
public class ParameterHelperServiceImpl implements IParameterHelperService {
    @Override
    public long getParamRootOrgId() {
        return Long.parseLong(System.getProperty("param.rootorgid", "100000"));
    }
}
