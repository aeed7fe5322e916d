package kd.bos.param.service;

import java.util.Map;

import kd.bos.entity.param.CustomParam;

/** Stand-in of the platform's parameter reader service. */
public interface IParameterReaderService {
    Map<String, String> loadCustomParameterFromCache(CustomParam param);
}
