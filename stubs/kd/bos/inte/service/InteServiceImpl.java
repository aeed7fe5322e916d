package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;

/** Stand-in of the platform's internationalisation service: the enabled languages are the rows of T_INTE_LANGUAGE with FENABLE '1'. */
public class InteServiceImpl implements IInteService {
    @Override
    public List<EnabledLang> getEnabledLang() {
        return DB.query(DBRoute.base, "select FNUMBER, FNAME from T_INTE_LANGUAGE where FENABLE = '1' order by FSEQ, FNUMBER", new Object[0], rs -> {
            List<EnabledLang> list = new ArrayList<>();
            while (rs.next()) {
                list.add(new EnabledLang(rs.getString(1), rs.getString(2)));
            }
            return list;
        });
    }
}
