package kd.bos.param.service;

/** Stand-in of the platform's parameter helper service. */
public interface IParameterHelperService {
    long getParamRootOrgId();
}
