package kd.bos.openapi.security;

import kd.bos.openapi.security.model.SignInfoDto;

/** Stand-in of the open API's security service: request signatures. */
public interface ApiSecurityService {
    String signingBySha256(String key, SignInfoDto signInfo);
}
