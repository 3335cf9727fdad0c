package com.talberix.Types.Query;

import java.util.ArrayList;
import java.util.List;

import net.runelite.api.Point;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;

public class WidgetQuery extends BaseQuery<Widget, WidgetQuery>
{
    /**
     * -1 means no parent filter.
     */
    private int parentId = -1;

    public WidgetQuery parentEquals(int parentId)
    {
        this.parentId = parentId;
        return this;
    }

    public WidgetQuery widgetInfo(WidgetInfo widgetInfo)
    {
        // Matches the widget's packed id, which holds both group and child.
        return idEquals(widgetInfo.getId());
    }

    public WidgetQuery hidden(boolean hidden)
    {
        filter = filter.and(widget -> widget.isHidden() == hidden);
        return this;
    }

    public WidgetQuery textEquals(String text)
    {
        // Widgets with null text never match.
        filter = filter.and(widget -> widget.getText() != null && widget.getText().equals(text));
        return this;
    }

    public WidgetQuery textContains(String text)
    {
        filter = filter
                .and(widget -> widget.getText() != null && widget.getText().contains(text));
        return this;
    }

    public WidgetQuery actionContains(String action)
    {
        filter = filter.and(widget ->
        {
            // A substring match on any action; null actions and null entries are skipped.
            String[] actions = widget.getActions();

            if (actions == null)
            {
                return false;
            }

            for (String act : actions)
            {
                if (act != null && act.contains(action))
                {
                    return true;
                }
            }
            return false;
        });
        return this;
    }

    @Override
    protected List<Widget> getObjects()
    {
        List<Widget> widgets = new ArrayList<>();
        // Only groups 0 to 599 and child ids 0 to 199 are visited; widgets outside those ranges
        // are never found.
        for (int groupId = 0; groupId < 600; groupId++)
        {
            final Widget widgetGroup = client.getWidget(groupId, 0);
            if (widgetGroup != null)
            {
                // With a parent filter, the group's root widget must have that id, and its direct
                // children must name it as their parent.
                if (parentId == -1 || widgetGroup.getId() == parentId)
                {
                    // Without a parent filter the loop below adds the root, as child 0, with its
                    // subtree.
                    if (parentId != -1)
                    {
                        widgets.add(widgetGroup);
                    }
                    for (int childId = 0; childId < 200; childId++)
                    {
                        final Widget widget = client.getWidget(groupId, childId);
                        if (widget != null)
                        {
                            if (parentId == -1 || widget.getParentId() == parentId)
                            {
                                widgets.add(widget);
                                // Every descendant is added with no parent check, so the parent
                                // filter applies only at this top level.
                                addAllChildren(widgets, widget);
                            }
                        }
                    }
                }
            }
        }

        return widgets;
    }

    private void addAllChildren(List<Widget> widgets, Widget widget)
    {
        // Static, dynamic and nested children are each walked in full, so a widget reachable
        // through more than one list is added once for each.
        Widget[] children = widget.getChildren();
        if (children != null)
        {
            for (Widget child : children)
            {
                if (child != null)
                {
                    widgets.add(child);
                    addAllChildren(widgets, child);
                }
            }
        }

        // Check dynamic children
        Widget[] dynamicChildren = widget.getDynamicChildren();
        if (dynamicChildren != null)
        {
            for (Widget child : dynamicChildren)
            {
                if (child != null)
                {
                    widgets.add(child);
                    addAllChildren(widgets, child);
                }
            }
        }

        // Check nested children
        Widget[] nestedChildren = widget.getNestedChildren();
        if (nestedChildren != null)
        {
            for (Widget child : nestedChildren)
            {
                if (child != null)
                {
                    widgets.add(child);
                    addAllChildren(widgets, child);
                }
            }
        }
    }

    @Override
    protected int getObjectId(Widget object)
    {
        return object.getId();
    }

    @Override
    protected String getObjectName(Widget object)
    {
        // Null names become "", so nameEquals and nameContains never see null here.
        return object.getName() != null ? object.getName() : "";
    }

    @Override
    protected Point getCanvasLocation(Widget object)
    {
        return object.getCanvasLocation();
    }
}
