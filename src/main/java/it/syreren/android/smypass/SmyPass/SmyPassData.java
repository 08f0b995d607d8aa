/*
 * Bundle of reference lists with linear lookups by code, serial and series id. Each lookup returns
 * the first match or null, and the company filter returns a new list.
 */
package it.syreren.android.smypass.SmyPass;

import java.util.ArrayList;

public class SmyPassData {
    public ArrayList<Company>       companies;
    public ArrayList<MachineSerie>  machineSeries;
    public ArrayList<Machine>       machines;
    public ArrayList<String>        fileExtensions;

    public ArrayList<Keyword>       keywords;

    public Company getCompanyByCode(String code) {
        if(code != null) {
            // A null code returns null without reading the list; otherwise companies and every
            // companyCode must be non-null, since equals is called on each code.
            for(Company company : companies) {
                if(company.companyCode.equals(code))
                    return company;
            }
        }
        return null;
    }

    public ArrayList<Machine> getMachinesByCompany(String companyCode) {
        ArrayList<Machine> filteredMachines = new ArrayList<>();

        // There is no null guard here: a null companyCode matches nothing and gives an empty list,
        // while a null machines list throws.
        for(Machine machine : machines) {
            if(machine.companyCode.equals(companyCode))
                filteredMachines.add(machine);
        }

        return filteredMachines;
    }

    public Machine getMachineBySerial(String serial) {
        if(serial != null) {
            for(Machine machine : machines) {
                if(machine.serialNumber.equals(serial))
                    return machine;
            }
        }
        return null;
    }

    public MachineSerie getMachineSerieById(String serieId) {
        // A null serieId finds nothing and returns null, because equals(null) is false.
        for(MachineSerie machineSerie : machineSeries) {
            if(machineSerie.serieId.equals(serieId))
                return machineSerie;
        }

        return null;
    }
}
