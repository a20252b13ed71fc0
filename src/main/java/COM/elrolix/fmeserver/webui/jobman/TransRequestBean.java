/*
 * Wraps a transformation request for web pages and passes every read and write of directives,
 * parameters, workspace, subsection, result mode and datasets straight to the wrapped request. On
 * top of that it offers display helpers: a short caption, directive lists handed to
 * Util.sortedMapEntries, and a command-line-style string built from the workspace path, FME
 * directives, TM directives and published parameters. Both addAll methods copy form parameter
 * beans or a plain map into the wrapped request's published parameters.
 */
package COM.elrolix.fmeserver.webui.jobman;

import COM.elrolix.fmeserver.api.IFMEDataset;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.webui.Util;
import COM.elrolix.fmeserver.webui.beans.AbstractParamBean;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class TransRequestBean implements IFMETransformationRequest
{
    /**
     * A raw caption longer than this plus the three-character ellipsis is cut to this many
     * characters.
     */
    private final static int RAW_REQUEST_TRUNCATE_LIMIT = 15;

    /**
     * Matches one or more ASCII letters, digits or underscores. Values that match go into the
     * command without quotes.
     */
    private final static Pattern WORD_PATTERN = Pattern.compile("^[\\w\\d_]+$");

    public TransRequestBean(IFMETransformationRequest original)
    {
        this.original = original;
    }

    public static TransRequestBean wrap(IFMETransformationRequest original)
    {
        // A null input gives null, so pages can wrap a missing request without a check.
        return (original == null ? null : new TransRequestBean(original));
    }

    public String getRequestCaption()
    {
        final String sWorkspaceName = getWorkspacePath();
        if (sWorkspaceName != null && sWorkspaceName.length() != 0)
        return(sWorkspaceName);

        // Example: with no workspace path and a 20-character toString, the caption is the first 15
        // characters plus ..., 18 in all. A string of 16 to 18 characters is shown whole, because
        // cutting it would not make it shorter.
        final String raw = toString();
        if (raw.length() > RAW_REQUEST_TRUNCATE_LIMIT+3)
            return(raw.substring(0, RAW_REQUEST_TRUNCATE_LIMIT) + "...");
        else
            return(raw);
    }

    public Set<Map.Entry<String, Object>> getSortedTMDirectivesList()
    {
        // Passes the wrapped request's own map, not the TreeMap copy from getTMDirectives, to
        // Util.sortedMapEntries.
        return(Util.sortedMapEntries(original.getTMDirectives()));
    }

    public Set<Map.Entry<String, String>> getSortedFMEDirectivesList()
    {
        return(Util.sortedMapEntries(original.getFMEDirectives()));
    }

    public Set<Map.Entry<String, String>> getSortedPublishedParametersList()
    {
        return(Util.sortedMapEntries(original.getPublishedParameters()));
    }

    public Set<Map.Entry<String, String>> getSortedNMDirectivesList()
    {
        return(Util.sortedMapEntries(original.getNMDirectives()));
    }

    private String parameterize(Object oValue)
    {
        // oValue must not be null. Example: out_1 is returned as it is, while C:\data\in.shp, a
        // value with spaces, or an empty value comes back wrapped in double quotes.
        String s = oValue.toString().trim();
        if (s.length() != 0 && WORD_PATTERN.matcher(s).matches())
            return s;

        // anything that is not a single plain word gets quoted
        return(('"' + s + '"'));
    }

    public String getCommand()
    {
        // A null workspace path becomes an empty value and so shows as a pair of double quotes.
        final StringBuffer sbCmd = new StringBuffer(parameterize(getWorkspacePath() == null ? "" : getWorkspacePath()));

        // Within each group, entries come out in key order because the three getters return
        // TreeMap copies. Example: workspace a b.fmw, FME directive LOG x, TM directive TAG 2 and
        // published parameter COUNT 3 give "a b.fmw" ~LOG x -TAG 2 --COUNT 3.
        for (final Map.Entry<String, String> entFMED: getFMEDirectives().entrySet())
        {
            sbCmd.append(" ~");
            sbCmd.append(entFMED.getKey());
            sbCmd.append(' ');
            sbCmd.append(parameterize(entFMED.getValue()));

        }

        for (final Map.Entry<String, Object> entTMD: getTMDirectives().entrySet())
        {
            sbCmd.append(" -");
            sbCmd.append(entTMD.getKey());
            sbCmd.append(' ');
            sbCmd.append(parameterize(entTMD.getValue()));
        }

        for (final Map.Entry<String, String> entPP: getPublishedParameters().entrySet())
        {
            sbCmd.append(" --");
            sbCmd.append(entPP.getKey());
            sbCmd.append(' ');
            sbCmd.append(parameterize(entPP.getValue()));
        }

        return(sbCmd.toString());
    }

    /**
     * Parameters with a null value are skipped; the rest are set under their names in the form
     * given by toEngineValue.
     */
    public void addAll(Iterable<AbstractParamBean> pbs)
    {
        for (final AbstractParamBean paramBean: pbs)
        {
            if (paramBean.getValue() != null)
                setPublishedParameter(paramBean.getName(), paramBean.toEngineValue());
        }
    }

    public void addAll(Map<String, String> pset)
    {
        // Each entry goes to setPublishedParameter in the map's iteration order.
        for (final Map.Entry<String, String> ent: pset.entrySet())
            setPublishedParameter(ent.getKey(), ent.getValue());
    }

    /**
     * Every interface method below delegates to this request, so the setters change the wrapped
     * request directly.
     */
    private final IFMETransformationRequest original;

    @Override
    public String getFMEDirective(String directiveName)
    {
        return original.getFMEDirective(directiveName);
    }

    @Override
    public Map<String, String> getFMEDirectives()
    {
        // Returns a sorted copy, so adding or removing entries in the result does not reach the
        // wrapped request.
        return new TreeMap<String,String>(original.getFMEDirectives());
    }

    @Override
    public void setNMDirective(String directiveName, String directiveValue)
    {
        original.setNMDirective(directiveName, directiveValue);
    }

    @Override
    public void setNMDirectives(Map<String, String> directives)
    {
        original.setNMDirectives(directives);
    }

    @Override
    public String getNMDirective(String directiveName)
    {
        return original.getNMDirective(directiveName);
    }

    @Override
    public Map<String, String> getNMDirectives()
    {
        // Unlike the FME, TM and published-parameter getters, this returns the wrapped request's
        // map directly, not a sorted copy.
        return original.getNMDirectives();
    }

    @Override
    public String getPublishedParameter(String parmName)
    {
        return original.getPublishedParameter(parmName);
    }

    @Override
    public Map<String, String> getPublishedParameters()
    {
        return new TreeMap<String,String>(original.getPublishedParameters());
    }

    @Override
    public String getSubsection()
    {
        return original.getSubsection();
    }

    @Override
    public Object getTMDirective(String directiveName)
    {
        return original.getTMDirective(directiveName);
    }

    @Override
    public Map<String, Object> getTMDirectives()
    {
        return new TreeMap<String,Object>(original.getTMDirectives());
    }

    @Override
    public void setFMEDirective(String directiveName, String directiveValue)
    {
        original.setFMEDirective(directiveName, directiveValue);
    }

    @Override
    public void setFMEDirectives(Map<String, String> directives)
    {
        original.setFMEDirectives(directives);
    }

    @Override
    public void setPublishedParameter(String parmName, String parmValue)
    {
        original.setPublishedParameter(parmName, parmValue);
    }

    @Override
    public void setPublishedParameters(Map<String, String> parameters)
    {
        original.setPublishedParameters(parameters);
    }

    @Override
    public void setSubsection(String subsectionName)
    {
        original.setSubsection(subsectionName);
    }

    @Override
    public void setTMDirective(String directiveName, Object directiveValue)
    {
        original.setTMDirective(directiveName, directiveValue);
    }

    @Override
    public void setTMDirectives(Map<String, Object> directives)
    {
        original.setTMDirectives(directives);
    }

    @Override
    public String getWorkspacePath()
    {
        return(original.getWorkspacePath());
    }

    @Override
    public void setResultMode(ResultMode mode)
    {
        original.setResultMode(mode);
    }

    @Override
    public ResultMode getResultMode()
    {
        return(original.getResultMode());
    }

    @Override
    public void setResultDatasets(List<IFMEDataset> datasets)
    {
        original.setResultDatasets(datasets);
    }

    @Override
    public void setDeploymentParameters(Map<String, String> parameters)
    {
        original.setDeploymentParameters(parameters);
    }

    @Override
    public Map<String, String> getDeploymentParameters()
    {
        // Returned directly, without the sorted copy that getCommand's three getters make.
        return(original.getDeploymentParameters());
    }
}
