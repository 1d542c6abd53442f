-- The boot app's first page.
function onCreated(params)
    print("Bootstrap: the first page is created")
end
