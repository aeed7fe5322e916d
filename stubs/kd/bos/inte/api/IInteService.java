package kd.bos.inte.api;

import java.util.List;

/** Stand-in of the platform's internationalisation service: the languages enabled in the account. */
public interface IInteService {
    List<EnabledLang> getEnabledLang();
}
